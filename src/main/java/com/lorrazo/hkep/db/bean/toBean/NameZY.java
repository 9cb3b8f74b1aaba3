/*
 * Two-field holder for one name in Chinese and English.
 */
package com.lorrazo.hkep.db.bean.toBean;

/**
 * Paired zh and en text (member, class, grade and subject names).
 */
public class NameZY {
	public String zh;
	public String en;
}
