/*
 * Moves one book's annotation data between the database and a folder of JSON files.
 * createUpdateFile writes the last read page and the bookmark string. Then, for each page that
 * holds data according to the records table, it writes Gson lists named by page number with the
 * suffix .sdat, .ndat, .mdat or .wdat; whiteboard texts and strokes go to a "0" subfolder, named
 * by whiteboard id. restoreData deletes the current book's rows through all six DAOs, then
 * fileToDb reads the folder with location 0 and the subfolder with location 1, rebuilding rows and
 * preferences from the file suffixes. The DAOs are built lazily and cached per instance.
 */
package com.lorrazo.hkep.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.util.AppUtil;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.TapeBean;
import com.lorrazo.hkep.db.bean.ToolboxBaseBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxDBUtil {
	private String TAG = "ToolboxDBUtil";
	private boolean ISLOG = true;
	/**
	 * release only clears this field; DAOs built before then keep the context they were given.
	 */
	private Context context;
	private PaintDao paintDao;
	private TapeDao tapeDao;
	private WhiteboardDao whiteboardDao;
	private WhiteboardTextDao whiteboardTextDao;
	private NoteDao noteDao;
	private RecordsKeepingDao recordsKeepingDao;

	public ToolboxDBUtil(Context context) {
		this.context = context;
	}

	public PaintDao getPaintDao() {
		// Built on first use and reused afterwards; the other getters follow the same pattern.
		if (paintDao == null) {
			paintDao = new PaintDao(context);
		}
		return paintDao;
	}

	public TapeDao getTapeDao() {
		if (tapeDao == null) {
			tapeDao = new TapeDao(context);
		}
		return tapeDao;
	}

	public WhiteboardDao getWhiteboardDao() {
		if (whiteboardDao == null) {
			whiteboardDao = new WhiteboardDao(context);
		}
		return whiteboardDao;
	}

	public WhiteboardTextDao getWhiteboardTextDao() {
		if (whiteboardTextDao == null) {
			whiteboardTextDao = new WhiteboardTextDao(context);
		}
		return whiteboardTextDao;
	}

	public NoteDao getNoteDao() {
		if (noteDao == null) {
			noteDao = new NoteDao(context);
		}
		return noteDao;
	}

	public RecordsKeepingDao getRecordsKeepingDao() {
		if(recordsKeepingDao==null){
			recordsKeepingDao = new RecordsKeepingDao(context);
		}
		return recordsKeepingDao;
	}

	/**
	 * 生成上传时所需文件
	 * 
	 * @param ebookcode
	 * @param core
     */
	public void createUpdateFile(String ebookcode,MuPDFCore core) {
		File nsfolder = CacheHandler.getInstance().getNSFolder(context, core);
		int lastPage = SharedPreferencesHandler.getLastReadPage(context, ebookcode);
		JSONObject jo;
		try {
			jo = new JSONObject();
			// user.json holds a single key, LastReadKey, which fileToDb reads back with optInt.
			jo.put("LastReadKey", lastPage);
			saveFile(nsfolder+"", "user.json", jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String bookMark = SharedPreferencesHandler.getBookMark(context,ebookcode);
		// The bookmark string is written as it is, without JSON wrapping; fileToDb restores it
		// only when it is not empty.
		saveFile(nsfolder + "", "bookmark", bookMark);
		List<RecordsKeepingBean> listRecordsKeeping = this.getRecordsKeepingDao().selectNotEmptyByBook(ebookcode);
		for(RecordsKeepingBean bean:listRecordsKeeping){
			// A flag other than 1 means this tool has data on the page. Files are named by page
			// plus suffix; for example, page 12 with strokes gives 12.sdat.
			if (bean.paintEmpty != 1) {
				// 保存笔迹文件
				List<PaintBean> listPainy = this.getPaintDao().selectByBook(bean);
				saveFile(listPainy, nsfolder+"", bean.page + ".sdat");
			}
			if (bean.noteEmpty != 1) {
				// 保存便签文件
				List<NoteBean> listNote = this.getNoteDao().selectByBook(bean);
				saveFile(listNote, nsfolder+"", bean.page + ".ndat");
			}
			if(bean.tapeEmpty!=1){		
				// 保存音频文件
				List<TapeBean> listTape = this.getTapeDao().selectByBook(bean);
				saveFile(listTape, nsfolder+"", bean.page + ".mdat");
			}
			if(bean.whiteboardEmpty!=1){		
				// 保存白板文件及其文字、笔迹文件
				List<WhiteboardBean> listWhiteboard = this.getWhiteboardDao().selectByBook(bean);
				saveFile(listWhiteboard, nsfolder+"", bean.page + ".wdat");
				// For each whiteboard, its texts are always written to 0/<id>.tdat, even as an
				// empty list, while its strokes are written only when the list is non-empty.
				for(WhiteboardBean wb:listWhiteboard){
					LogUtil.e(TAG, "upload--WhiteboardBean---" + AppUtil.encodeToJson(bean), ISLOG);
					List<WhiteboardTextBean> listWBT = this.getWhiteboardTextDao().selectByBookWbId(bean, wb.getWhitebID());
					saveFile(listWBT, nsfolder+ "/0", wb.getWhitebID()+ ".tdat");
					// 保存白板笔迹文件
					List<PaintBean> listPW = this.getPaintDao().selectByBookWbId(bean, wb.getWhitebID());
					if (listPW != null && listPW.size() > 0) {
						saveFile(listPW, nsfolder + "/0", wb.getWhitebID() + ".sdat");
					}
				}
			}
		}
	}

	/**
	 * 将文件数据还原到数据库
	 *  @param core
	 */
	public void restoreData(MuPDFCore core) {
		String ebookcode = DataLoader.getInstance().getCurrentEbookcode();
		// All six tables are cleared for the current book before any file is read; clearing the
		// records table also sets the book's change flag to false.
		this.getPaintDao().deleteByEbookcode(ebookcode);
		this.getNoteDao().deleteByEbookcode(ebookcode);
		this.getTapeDao().deleteByEbookcode(ebookcode);
		this.getWhiteboardDao().deleteByEbookcode(ebookcode);
		this.getWhiteboardTextDao().deleteByEbookcode(ebookcode);
		this.getRecordsKeepingDao().deleteByEbookcode(ebookcode);
		File folder = CacheHandler.getInstance().getNSFolder(context, core);
        // The root pass skips directories, so the "0" subfolder is read only by the second pass,
        // with location 1.
        fileToDb(folder + "", ebookcode, 0, null);
        fileToDb(folder + "/0", ebookcode, 1, null);
	}

	/**
	 * 将文件数据还原到数据库
	 * @param file
	 * @param doFileListener
     */
	public void restoreData(File file, DoFileListener doFileListener) {
		String ebookcode = DataLoader.getInstance().getCurrentEbookcode();
		this.getPaintDao().deleteByEbookcode(ebookcode);
		this.getNoteDao().deleteByEbookcode(ebookcode);
		this.getTapeDao().deleteByEbookcode(ebookcode);
		this.getWhiteboardDao().deleteByEbookcode(ebookcode);
		this.getWhiteboardTextDao().deleteByEbookcode(ebookcode);
		this.getRecordsKeepingDao().deleteByEbookcode(ebookcode);
		// Same steps as the other overload, except the files come from the nsfolder directory
		// under the given file, and the listener hears about each file.
		File folder = new File(file,"nsfolder");
		fileToDb(folder + "", ebookcode, 0, doFileListener);
		fileToDb(folder + "/0", ebookcode, 1, doFileListener);
	}

	/**
	 * 插入数据库
	 * 
	 * @param path
	 *            文件路径
	 * @param location 0:页文件 1:白板文件
	 */
	public void fileToDb(String path, String ebookcode, int location, DoFileListener doFileListener) {
		File filePath = new File(path);
		// listFiles returns null when the path is missing or not a directory; nothing is restored
		// in that case.
		File[] files = filePath.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					continue;
				}
				if(doFileListener!=null){
					// The listener gets every regular file before its name is checked, including
					// files with unknown names.
					doFileListener.dofile(files[i]);
				}
				String filename = files[i].getName();
				if (filename.endsWith(".sdat")) {// 笔迹文件
					Type type = new TypeToken<List<PaintBean>>(){}.getType();
					List<PaintBean> listPaint = (List<PaintBean>) getFileContent(files[i],type);
					if (listPaint == null)
						continue;
					// pw is the name without its last extension. At location 0 it is the page and
					// must be an integer ("12.sdat" gives 12); at location 1 it is the whiteboard
					// id.
					String pw = filename.substring(0,filename.lastIndexOf("."));
					LogUtil.e(TAG, "PaintBean---" + listPaint.size() + " :: pw::"+pw +"==loction===" + location, ISLOG);
					LogUtil.e(TAG, "PaintBean---" + AppUtil.encodeToJson(listPaint), ISLOG);
					for (PaintBean bean : listPaint) {
						LogUtil.e(TAG, "bean---" + AppUtil.encodeToJson(bean), ISLOG);
						if (bean == null)
							continue;
						// Strokes take the folder pass's location; whiteboard strokes keep the
						// page value read from the file.
						bean.location = location;
						if(location==0){
							bean.page = Integer.parseInt(pw);
							bean.whitebID = "";
						} else {
							bean.whitebID = pw;
						}
						bean.ebookcode = ebookcode;
						LogUtil.e(TAG, "PaintBean---" + bean.getWhitebID(), ISLOG);
						getPaintDao().insert(bean);
					}

				} else if (filename.endsWith(".ndat")) {
					Type type = new TypeToken<List<NoteBean>>() {}.getType();
					List<NoteBean> listNote = (List<NoteBean>) getFileContent(files[i],type);
					if (listNote == null)
						continue;
					String pw = filename.substring(0,filename.lastIndexOf("."));
					LogUtil.e(TAG, "NoteBean---" + listNote.size() + " :: pw::"+pw +"==loction===" + location, ISLOG);
					LogUtil.e(TAG, "NoteBean---" + AppUtil.encodeToJson(listNote), ISLOG);
					for (NoteBean bean : listNote) {
						LogUtil.e(TAG, "NoteBean---" + AppUtil.encodeToJson(bean), ISLOG);
						if (bean == null)
							continue;
						// Notes get location 0 from both folder passes.
						bean.location = 0;
						if(location==0){
							bean.page = Integer.parseInt(pw);
							bean.whitebID = "";
						} else {
							bean.whitebID = pw;
						}
						bean.ebookcode = ebookcode;
						LogUtil.e(TAG, "NoteBean---" + bean.toString(), ISLOG);
						getNoteDao().insert(bean, 1.0F);
					}
				} else if (filename.endsWith(".mdat")) {// 音频
					Type type = new TypeToken<List<TapeBean>>() {}.getType();
					List<TapeBean> listTape = (List<TapeBean>) getFileContent(files[i],type);
					if (listTape == null)
						continue;
					String pw = filename.substring(0,filename.lastIndexOf("."));
					for (TapeBean bean : listTape) {
						// Tape entries keep the location read from the file; only the page or
						// whiteboard id and the book code are overwritten.
						if(location==0){
							bean.page = Integer.parseInt(pw);
							bean.whitebID = "";
						} else {
							bean.whitebID = pw;
						}
						bean.ebookcode = ebookcode;
						getTapeDao().insert(bean);
					}
				} else if (filename.endsWith(".wdat")) {// 白板
					Type type = new TypeToken<List<WhiteboardBean>>() {
					}.getType();
					List<WhiteboardBean> listWhiteboard = (List<WhiteboardBean>) getFileContent(files[i], type);
					if (listWhiteboard == null)
						continue;
					String pw = filename.substring(0, filename.lastIndexOf("."));
					for (WhiteboardBean bean : listWhiteboard) {
						// A whiteboard takes its page from the file name only at location 0; its
						// whitebID stays as read from the file.
						if (location == 0) {
							bean.page = Integer.parseInt(pw);
						}
						LogUtil.e(TAG, "WhiteboardBean---" + AppUtil.encodeToJson(bean), ISLOG);
						bean.ebookcode = ebookcode;
						getWhiteboardDao().insert(bean);
					}
				} else if (filename.endsWith(".tdat")) {// 白板文字
					Type type = new TypeToken<List<WhiteboardTextBean>>() {
					}.getType();
					List<WhiteboardTextBean> listWhiteboardText = (List<WhiteboardTextBean>) getFileContent(files[i], type);
					if (listWhiteboardText == null)
						continue;
					String pw = filename.substring(0, filename.lastIndexOf("."));
					for (WhiteboardTextBean bean : listWhiteboardText) {
						// Whiteboard texts get location 1 from both folder passes.
						bean.location = 1;
						if (location == 0) {
							bean.page = Integer.parseInt(pw);
							bean.whitebID = "";
						} else {
							bean.whitebID = pw;
						}
						bean.ebookcode = ebookcode;
						LogUtil.e(TAG, "WhiteboardTextBean---" + bean.textX + "::" + bean.textY,ISLOG);
						getWhiteboardTextDao().insert(bean);
					}
				} else if(filename.equals("bookmark")){// 书签
					String bookMark = getFileContent(files[i]);
					// An empty bookmark file leaves the stored bookmark unchanged.
					if(!TextUtils.isEmpty(bookMark)){
						SharedPreferencesHandler.setBookMark(context,ebookcode,bookMark);
					}
				} else if(filename.equals("user.json")){// 最后阅读页
					String last_page = getFileContent(files[i]);
					int lastPage = 0;
					if(!TextUtils.isEmpty(last_page)){
						try {
							JSONObject jo = new JSONObject(last_page);
							// A missing key stores page 0; malformed JSON is logged and leaves the
							// stored page unchanged.
							lastPage = jo.optInt("LastReadKey", 0);
							SharedPreferencesHandler.setLastReadPage(context,ebookcode,lastPage);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 读取文件内容
	 * 
	 * @param f
	 * @param type
	 * @return
	 */
	public List<? extends ToolboxBaseBean> getFileContent(File f,Type type) {
		// Returns null for an empty file and on any read or parse error. The element type comes
		// from the TypeToken passed in, so the cast is not checked here.
		List<? extends ToolboxBaseBean> obj = null;
		try {
			String jsonStr = readString(new FileInputStream(f));
			if(TextUtils.isEmpty(jsonStr)) return null;
			// When the text contains any space, every occurrence of "transparency" is replaced by
			// "ss" before Gson maps it to fields.
			if(jsonStr!=null&&jsonStr.contains(" ")){
				jsonStr = jsonStr.replaceAll("transparency", "ss");
			}
			LogUtil.e(TAG, "-getFileContent--" + jsonStr, ISLOG);
			Gson gson = new Gson();
			obj = (List<? extends ToolboxBaseBean>) gson.fromJson(jsonStr, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * 读取文件内容
	 * @param f
	 * @return
	 */
	public String getFileContent(File f) {
		// Returns an empty string when reading fails, because str starts empty.
		String str = "";
		try {
			str = readString(new FileInputStream(f));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	/**
	 * 读取InputStream内容
	 * @param in
	 * @return
	 */
	public String readString(InputStream in) {
		StringBuffer resultBuffer = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String temp = null;
			while ((temp = br.readLine()) != null) {
				// readLine drops line breaks, so lines are joined with no separator; JSON still
				// parses, but multi-line text loses its breaks.
				resultBuffer.append(temp);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					// Closing the reader also closes the wrapped stream; the stream is closed
					// directly only when the reader was never built.
					br.close();
				} else {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultBuffer.toString();
	}

	/**
	 * 保存文件
	 * 
	 * @param listBean
	 *            所需保存的内容
	 * @param path
	 *            保存的路径
	 * @param fileName
	 *            保存的名称
	 */
	public void saveFile(List<? extends ToolboxBaseBean> listBean, String path, String fileName) {
		Gson gson = new Gson();
        // A null list is written as the text "null", which getFileContent later parses as null.
        String json = gson.toJson(listBean);
        saveFile(path, fileName, json);
	}
    /**
     * 保存文件
     * @param path 保存的路径
     * @param fileName 保存的名称
     * @param json
     */
    private void saveFile(String path, String fileName, String json) {
        try {
            LogUtil.e(TAG, json, ISLOG);
			File file = new File(path);
			if (!file.exists()) {
				// mkdirs also creates missing parent folders, such as the nsfolder above "0".
				file.mkdirs();
			}
            File uf = new File(path, fileName);
            if (!uf.exists()) {
                file.createNewFile();
            }
			// FileOutputStream truncates an existing file, so each save replaces the old content.
			// getBytes uses the platform charset, which on Android is UTF-8, matching readString.
			FileOutputStream f = new FileOutputStream(uf);
			f.write(json.toString().getBytes());
			f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void release() {
		Log.e(TAG, "release");
		// Only the context is cleared; the cached DAOs remain set.
		this.context = null;
	}
	/**
	 * Called once for each regular file that fileToDb visits, before its contents are handled.
	 */
	public interface DoFileListener{
		public void dofile(File f);
	}
}
