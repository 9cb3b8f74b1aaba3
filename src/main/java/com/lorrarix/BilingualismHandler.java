/*
 * Maps short language codes to drawable resource ids, returning 0 for any code not in the map.
 */
package com.lorrarix;

import com.lorrazo.hkep.R;

import java.util.HashMap;

@SuppressWarnings({ "serial", "unused" })
public class BilingualismHandler {

	final static HashMap<String,Integer> mLanguageResMap = new HashMap<String, Integer>(){
		private static final long serialVersionUID = 1L;

		{
				put("CN", R.drawable.tb_lang_cn);
				put("YY", R.drawable.tb_lang_guan);
				put("EN", R.drawable.tb_lang_eng);
				put("SN", R.drawable.tb_lang_spa);
				put("FN" ,R.drawable.tb_lang_fra);
				put("JN", R.drawable.tb_lang_jap);
				put("GN", R.drawable.tb_lang_ger);
				put("KN",R.drawable.tb_lang_kor);
				put("PN",R.drawable.tb_lang_pth);
			}
	};
	
	public static int getLanguageRes(String languageCode){
		// Lookup is an exact, case-sensitive key match; a null code is not a key, so it also
		// returns 0.
		if(mLanguageResMap.containsKey(languageCode)){
			return mLanguageResMap.get(languageCode);
		}else return 0;
	}
}
