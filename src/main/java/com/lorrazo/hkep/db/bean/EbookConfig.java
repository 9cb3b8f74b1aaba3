/*
 * Holds per-book settings read into plain public fields with getters and setters. Config holds the
 * flags as ints, plus a map of Page entries keyed by string. Config is an inner class of
 * EbookConfig, and Page is an inner class of Config, so each instance needs an enclosing instance
 * to be created.
 */
package com.lorrazo.hkep.db.bean;

import java.util.HashMap;

public class EbookConfig{	
	public Config config;

	/**
	 * When config is null this returns a new Config but does not store it, so changes made to that
	 * object are not kept by this EbookConfig.
	 */
	public Config getConfig() {
		if(config==null){
			return new Config();
		}
		return config;
	}
	public void setConfig(Config config) {
		this.config = config;
	}
	/**
	 * Non-static, so a Config can be created only through an existing EbookConfig, as getConfig
	 * does with new Config().
	 */
	public class Config{
		
		/**
		 * Starts as an empty map and language starts as an empty string, so neither getter returns
		 * null unless a setter passes null. The int flags default to 0.
		 */
		public HashMap<String, Page> operation=new HashMap<String, EbookConfig.Config.Page>();
		public int orientation; 
		public String language="";
		public int sound_stop; //是否允许停止阅读控制
		public int classroom_management; //是否允许课堂管理功能
		public int flip_classroom_video;
		public int exercise;
		public int pinyin;
		public int hanzi;
		public int speed;
		public int tools;
		
		
		public HashMap<String, Page> getOperation() {
			return operation;
		}
		
		public void setOperation(HashMap<String, Page> operation) {
			this.operation = operation;
		}
		
		public int getOrientation() {
			return orientation;
		}
		
		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}
		
		public String getLanguage() {
			return language;
		}
		
		public void setLanguage(String language) {
			this.language = language;
		}

		public int getSound_stop() {
			return sound_stop;
		}
		public void setSound_stop(int sound_stop) {
			this.sound_stop = sound_stop;
		}
		public int getClassroom_management() {
			return classroom_management;
		}
		
		public void setClassroom_management(int classroom_management) {
			this.classroom_management = classroom_management;
		}
		
		public int getFlip_classroom_video() {
			return flip_classroom_video;
		}
		
		public void setFlip_classroom_video(int flip_classroom_video) {
			this.flip_classroom_video = flip_classroom_video;
		}
		public int getExercise() {
			return exercise;
		}
		public void setExercise(int exercise) {
			this.exercise = exercise;
		}
		public int getPinyin() {
			return pinyin;
		}
		public void setPinyin(int pinyin) {
			this.pinyin = pinyin;
		}
		public int getHanzi() {
			return hanzi;
		}
		public void setHanzi(int hanzi) {
			this.hanzi = hanzi;
		}
		public int getSpeed() {
			return speed;
		}
		public void setSpeed(int speed) {
			this.speed = speed;
		}
		public int getTools() {
			return tools;
		}
		public void setTools(int tools) {
			this.tools = tools;
		}

		/**
		 * Also an inner class, so each Page needs an enclosing Config instance.
		 */
		public class Page{
			public int allow_print;

			public int getAllow_print() {
				return allow_print;
			}

			public void setAllow_print(int allow_print) {
				this.allow_print = allow_print;
			}
			
		}
	}

}
