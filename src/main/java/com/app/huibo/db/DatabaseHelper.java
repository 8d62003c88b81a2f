/*
 * Opens the app's SQLite database as one shared writable connection and builds its tables from
 * statements in the res/xml/sql.xml resource. getDatabase creates the helper and the connection on
 * first use and returns the same connection afterwards. On first creation onCreate parses the XML
 * and runs each scp_sql statement. When the stored version is older, onUpgrade drops the listed
 * tables and rebuilds them through onCreate, so their cached rows are lost.
 */
package com.app.huibo.db;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.huibo.R;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.UpgradeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取数据库实例  本地建表
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final static String TAG = "com.app.huibo.a.b";

    /**
     * Both statics are created on first use and kept for the life of the process; the synchronized
     * getDatabase guards their creation.
     */
    private static DatabaseHelper oInstance;
    private static SQLiteDatabase sqLiteDatabase;

    /**
     * 获取数据库实例
     *
     * @return SQLiteDatabase
     */
    public synchronized static SQLiteDatabase getDatabase() {
        Context context = AppContextHolder.getContext();
        if (oInstance == null) {
            oInstance = new DatabaseHelper(context);
        }
        if (sqLiteDatabase == null) {
            sqLiteDatabase = oInstance.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    /**
     * onCreate 时执行的建表语句
     */
    private static final List<String> scpSqlList = new ArrayList<String>();

    /**
     * 各版本升级用到的 SQL 语句
     */
    private static final List<UpgradeInfo> upgradeInfoList = new ArrayList<UpgradeInfo>();

    public DatabaseHelper(Context context) {
        // Schema version 8: a database stored with an older version goes through onUpgrade, which
        // rebuilds it.
        super(context, "huibo.db", null, 8);
    }

    /**
     * 解析 res/xml/sql.xml 中的建表与升级语句
     *
     * @param applicationContext applicationContext
     * @throws XmlPullParserException XmlPullParserException
     * @throws IOException            IOException
     */
    private void parseSqlXml(Context applicationContext) throws XmlPullParserException, IOException {
        XmlResourceParser xrp = applicationContext.getResources().getXml(R.xml.sql);
        try {
            String tag;
            UpgradeInfo upgradeInfo = null;
            // Walks the parser event by event. scp_sql text becomes a create statement, and each
            // upgrade_sql_info start tag opens an UpgradeInfo whose version attributes default to
            // 1. Nested upgrade_sql text is added to the open UpgradeInfo until its end tag resets
            // it.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    tag = xrp.getName();
                    if ("scp_sql".equals(tag)) {
                        String str = xrp.nextText();
                        scpSqlList.add(str);
                    } else if ("upgrade_sql_info".equals(tag)) {
                        int oldVersion = xrp.getAttributeIntValue(null, "oldVersion", 1);
                        int newVersion = xrp.getAttributeIntValue(null, "newVersion", 1);
                        upgradeInfo = new UpgradeInfo();
                        upgradeInfo.setOldVersion(oldVersion);
                        upgradeInfo.setNewVersion(newVersion);
                        upgradeInfoList.add(upgradeInfo);
                    } else if ("upgrade_sql".equals(tag)) {
                        String str = xrp.nextText();
                        upgradeInfo.getUpgradeSqlList().add(str);
                    }
                } else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
                    tag = xrp.getName();
                    if ("upgrade_sql_info".equals(tag)) {
                        upgradeInfo = null;
                    }
                }
                // After nextText the parser sits on the element's end tag, and this call moves
                // past it.
                xrp.next();
            }
        } finally {
            // Closing in finally releases the resource parser even when parsing throws.
            xrp.close();
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            parseSqlXml(AppContextHolder.getContext());
        } catch (XmlPullParserException e) {
            // 解析失败时忽略
        } catch (IOException e) {
            // 解析失败时忽略
        }
        // The create statements run in the order they appear in the XML.
        for (String ss : scpSqlList) {
            db.execSQL(ss);
        }
        // The lists are static, so clearing them stops a second onCreate, such as the one after
        // onUpgrade, from running the same statements twice.
        scpSqlList.clear();
        upgradeInfoList.clear();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not consulted; an upgrade always drops and then recreates the
        // schema.
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * 将所有当前的表删除
     *
     * @param db 数据库
     */
    private void dropAllTables(SQLiteDatabase db) {
        // Each table is dropped by name; if exists lets the statement succeed when a table was
        // never created.
        db.execSQL("drop table if exists tb_userinfo");
        db.execSQL("drop table if exists tb_interactioninfo");
        db.execSQL("drop table if exists tb_recomendjob");
        db.execSQL("drop table if exists tb_attentioninfo");
        db.execSQL("drop table if exists tb_subscribe");
        db.execSQL("drop table if exists tb_nearwork");
        db.execSQL("drop table if exists tb_cachedata");
        db.execSQL("drop table if exists tb_personimage");
        db.execSQL("drop table if exists tb_blue_nearwork");
    }


}
