/*
 * Static helpers for ebook lists. getBookStatus picks one StatusType by checking in order:
 * unzipping, page caching, downloading, then an existing extracted directory. For an extracted
 * book, it compares the stored update time with the ebook's to choose Read, Update or Loading.
 * packEBookList flattens child beans and copies parent fields into them, and getEbookMap indexes
 * JSON ebooks by "ebookcode".
 */
package com.lorrazo.hkep.home;

import android.content.Context;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.model.Defines;
import com.model.Loader;
import com.model.StatusType;
import com.model.ZipTaskManager;
import com.util.PDFUtil;
import com.util.TimeUtils;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EBookUtils {

    public static String TAG = "EBookUtils";

    public static StatusType getBookStatus(Context activity, JSONObject ebook) {
        // Stays Download when none of the checks below match.
        StatusType type = StatusType.StatusType_DownLoad;

        // Checks are in priority order, so a book that is both unzipping and loading reports
        // UnZiping.
        if (ZipTaskManager.getInstance().isUnZiping(ebook.optString("ebookfileurl"), ebook.optString("ebookcode"), ebook.optString("ebookupdatetime"))) {
            type = StatusType.StatusType_UnZiping;
        } else if (PDFUtil.isCachePage(ebook.optString("ebookcode"))) {
            type = StatusType.StatusType_cachepage;
        } else if (Loader.getInstance().isLoading(activity, ebook.optString("ebookfileurl"))) {
            type = StatusType.StatusType_Loading;
        } else if (CacheHandler.getInstance().isEBookDirExist(activity, Defines.getEbookDirs(ebook.optString("ebookcode")))) {
            type = StatusType.StatusType_Read;

            // The first time a book is seen extracted, its update time is stored and the status
            // stays Read; later, a stored time older than the ebook's current one gives Update, or
            // Loading if a download of that URL is running.
            HashMap<String, String> map = FileMsgHandler.getInstance().getFileMsgMap(activity);
            if (!map.containsKey(ebook.optString("ebookcode"))) {
                map.put(ebook.optString("ebookcode"), ebook.optString("ebookupdatetime"));
                FileMsgHandler.getInstance().saveFileMsgMap(activity, map);
            } else {
                if (TimeUtils.dateToStamp(map.get(ebook.optString("ebookcode"))) < TimeUtils.dateToStamp(ebook.optString("ebookupdatetime"))) {
                    type = StatusType.StatusType_Update;
                    if (Loader.getInstance().isLoading(activity, ebook.optString("ebookfileurl"))) {
                        type = StatusType.StatusType_Loading;
                    }
                }
            }
        }
        return type;
    }

    /**
     * 将eBook集合进行包装
     * <p>
     * 将其中有ebooks的bean进行解析，然后加入到返回的集合中去
     *
     * @param beans eBook集合
     * @return 包装好的eBook集合
     */
    public static ArrayList<EBookBean> packEBookList(ArrayList<EBookBean> beans) {
        // Null or empty input gives an empty list; parent beans are never added, only their
        // children.
        ArrayList<EBookBean> needList = new ArrayList<>();

        if (beans != null && beans.size() != 0) {

            for (int i = 0; i < beans.size(); i++) {
                EBookBean sonBean = beans.get(i);

                ArrayList<EBookBean> ebooks = sonBean.ebooks;
                if (ebooks != null && ebooks.size() > 0) {

                    for (int j = 0; j < ebooks.size(); j++) {
                        EBookBean grandSonBean = ebooks.get(j);
                        try {
                            // Each child takes the parent's series, name, subject and publisher,
                            // replacing its own values.
                            grandSonBean.ebookseriesname = sonBean.ebookseriesname;
                            grandSonBean.ebookname = sonBean.ebookname;
                            grandSonBean.subjectcode = sonBean.subjectcode;
                            grandSonBean.publisher = sonBean.publisher;
                            grandSonBean.subjectname = sonBean.subjectname;
                            needList.add(grandSonBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return needList;
    }

    public static HashMap<String, JSONObject> getEbookMap(JSONArray ebooks) {
        HashMap<String, JSONObject> book = new HashMap<>();

        if (ebooks != null && ebooks.length() != 0) {
            for (int i = 0; i < ebooks.length(); i++) {
                JSONObject ebook = ebooks.optJSONObject(i);
                // A later ebook with the same code replaces the earlier entry.
                book.put(ebook.optString("ebookcode"), ebook);
            }
        }
        return book;
    }
}
