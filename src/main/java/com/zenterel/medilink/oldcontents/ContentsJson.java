/*
 * Loads a JSON descriptor file and answers questions about a content package through read-only
 * getters over the parsed tree. The constructor reads the whole file, parses it into rootsObject
 * and records the name of the folder that holds it. Every getter checks isAlive() first, then
 * returns null, 0 or "" when the file could not be parsed or a key is missing. Database and page
 * names come back in two forms: "folder_name" for the local copy and "folder/name" for the
 * original path.
 */
package com.zenterel.medilink.oldcontents;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsJson
{
    private String fileName = null;
    /**
     * Holds only the last segment of the JSON file's parent directory, which every database getter
     * puts in front of its result.
     */
    private String parentPath = null;
    /**
     * Stays null when the path is empty or reading or parsing fails, and isAlive() tests exactly
     * this.
     */
    public JSONObject rootsObject = null;

    /**
     * Page names that may be redirected through a same-named top-level key in the JSON; see
     * getReplaceFile.
     */
    public static final String[] ReplaceFileList = {
            "topmenu_tentative.html",
            "topmenu.html"
    };

    /***
     * コンストラクタ
     */

    public ContentsJson(String file)
    {
        // An empty or null path leaves every field null, so every getter reports the object as not
        // alive.
        if(TextUtils.isEmpty(file)){
            return;
        }

        //親フォルダ名だけを取得
        File parent = new File(file).getParentFile();
        // For "/sdcard/pkg/med01/contents.json" the parent is "/sdcard/pkg/med01" and parentPath
        // becomes "med01".
        String [] folders = parent.toString().split("/");
        parentPath = folders[folders.length-1];

        fileName=file;
        // The whole file is read into one buffer and decoded with the platform default charset; an
        // IO or JSON error is only printed and rootsObject stays null.
        try {

            File fl = new File(file);
            FileInputStream fis = new FileInputStream(fl);
            byte [] buf;
            try {
                buf = new byte[fis.available()];
                fis.read(buf);
            } finally {
                fis.close();
            }
            String jsonstring = null;
            jsonstring = new String(buf);
            rootsObject = new JSONObject(jsonstring);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /***
     * ファイル名を返す
     */
    public String getFileName(){
        return fileName;
    }

    /***
     * 親フォルダを返す
     */
    public String getContentsPath(){
        return parentPath;
    }

    /***
     * JSONが生きているかを判断
     */
    public boolean isAlive()
    {
        if(rootsObject != null) return true;
        return false;
    }

    public String getInfo()
    {
        if(!isAlive())
            return null;
        try {
            return  rootsObject.getString("info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSearchDb()
    {
        // Testing rootsObject directly is the same check as isAlive().
        if(rootsObject == null)
            return null;
        try {
            // With parentPath "med01" and "search": "s.db" this gives "med01_s.db", while
            // getSearchDbOrg gives "med01/s.db".
            return parentPath +"_" +  rootsObject.getString("search");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * 検索用DBのオリジナルパス
     */
    public String getSearchDbOrg()
    {
        if(!isAlive())
            return null;
        try {
            return parentPath + "/" + rootsObject.getString("search");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIdDb()
    {
        if(!isAlive())
            return null;
        try {
            return parentPath + "_" +  rootsObject.getString("idlst");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIdDbOrg()
    {
        if(!isAlive())
            return null;
        try {
            return parentPath + "/" +  rootsObject.getString("idlst");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getListInfo()
    {
        if(!isAlive())
            return null;
        try {
            return rootsObject.getJSONObject("list").getString("info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getListCount()
    {
        if(!isAlive())
            return 0;
        int ret = 0;
        try {
            // Counts the entries of list.tab; a missing list or tab yields 0 rather than an error.
            ret = rootsObject.getJSONObject("list").getJSONArray("tab").length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getListName(int tabno)
    {
        if(!isAlive())
            return null;
        try {
            return  rootsObject.getJSONObject("list").getJSONArray("tab").getJSONObject(tabno).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getListDb(int i)
    {
        if(!isAlive())
            return null;
        try {
            // A tab's "db" value is either a database file or an HTML page; names ending in
            // ".html" are pages, so this method returns null for them and getListHtml handles them
            // instead.
            JSONObject obj = rootsObject.getJSONObject("list").getJSONArray("tab").getJSONObject(i);
            String dbname = obj.getString("db");
            if(dbname.endsWith(".html"))
            {
                return null;
            }
            return parentPath +"_" +  obj.getString("db");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getListHtml(int i)
    {
        if(!isAlive())
            return null;
        try {
            JSONObject obj = rootsObject.getJSONObject("list").getJSONArray("tab").getJSONObject(i);
            String dbname = obj.getString("db");
            // Only page entries are returned; a database entry, like a JSON error, falls through
            // to null.
            if(dbname.endsWith(".html"))
            {
                return obj.getString("db");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getListDbOrg(int tabno)
    {
        if(!isAlive())
            return null;
        try {
            JSONObject obj = rootsObject.getJSONObject("list").getJSONArray("tab").getJSONObject(tabno);
            String dbname = obj.getString("db");
            if(dbname.endsWith(".html"))
            {
                return null;
            }
            return parentPath + "/" + obj.getString("db");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getContentsCount()
    {
        if(!isAlive())
            return 0;
        int ret = 0;
        try {
            ret = rootsObject.getJSONArray("contents").length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getTargetContentsNo(String target)
    {
        if(!isAlive())
            return 0;
        try {
            // "contents" is an array of groups, each an array of file names; the first group
            // holding a name that contains target as a substring wins.
            JSONArray arr = rootsObject.getJSONArray("contents");
            for(int tocNo = 0; tocNo < arr.length(); tocNo +=1)
            {
                JSONArray subarr = arr.getJSONArray(tocNo);
                for(int n = 0; n < subarr.length(); n+=1)
                {
                    String temp = subarr.getString(n);
                    int index = temp.indexOf(target);
                    if(index != -1)
                    {
                        return tocNo;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 0 is returned both when group 0 matches and when nothing matches or the JSON is
        // malformed, so a caller cannot tell these cases apart from the result.
        return 0;
    }

    public String [] getContents(int i)
    {
        if(!isAlive())
            return null;
        String [] ret;
        try {
            JSONArray arr = rootsObject.getJSONArray("contents").getJSONArray(i);
            ret = new String[arr.length()];
            for(int n = 0 ; n < arr.length(); n+=1)
            {
                ret[n] = arr.getString(n);
                // Each name is passed through the replacement lookup before it is returned.
                ret[n] = getReplaceFile(ret[n]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = new String[0];
        }
        return ret;
    }

    private String getReplaceFile(String filename) throws JSONException
    {
        // Only names in ReplaceFileList are looked up; if the root has a key equal to the name,
        // its value is resolved again, so "topmenu.html" mapped to "topmenu_tentative.html" is in
        // turn replaced if that key is also present.
        if(Arrays.asList(ReplaceFileList).contains(filename))
        {
            if(rootsObject.has(filename)){
                String replace = rootsObject.getString(filename);
                return getReplaceFile(replace);
            }
            else
            {
                return filename;
            }
        }
        else
        {
            return filename;
        }
    }

    public int getTargetContentsCount(int tocno)
    {
        if(!isAlive())
            return 0;
        int ret = 0;
        try {
            ret = rootsObject.getJSONArray("contents").getJSONArray(tocno).length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String [] getcontentsFirstFile()
    {
        if(!isAlive())
            return null;
        String [] ret;
        try {
            JSONArray arr = rootsObject.getJSONArray("contentsFirstFile");
            ret = new String[arr.length()];
            for(int n = 0 ; n < arr.length(); n+=1)
            {
                ret[n] = arr.getString(n);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a missing or malformed array the caller gets an empty array, never null, once the
            // object is alive.
            ret = new String[0];
        }
        return ret;
    }

    public String getcontentsId()
    {
        String [] tmpPath = getcontentsFirstFile();
        if(tmpPath == null || tmpPath.length <= 0){
            return "";
        }
        // Takes the last path segment of the first entry and returns its first two characters, so
        // "med/ab123.html" gives "ab"; a segment shorter than two characters, or no entries, gives
        // "".
        String [] folder = tmpPath[0].split("/");
        String id = folder[folder.length - 1];
        if(id.length() <= 1){
            return "";
        }
        String cid = id.substring(0,2);
        return cid;
    }

    public String content_id()
    {
        if(!isAlive())
            return "";
        String ret = "";
        try {
            // A missing key gives "" rather than an exception.
            if(rootsObject.has("content_id")) {
                ret = rootsObject.getString("content_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
