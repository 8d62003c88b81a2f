/*
 * Reads and writes the cached resume row for one person in tb_userinfo through the shared
 * connection from DatabaseHelper.getDatabase. The persion_id, photopath, resumecontent and
 * listtime columns map to the UserCache user id, photo, JSON and remark fields. update returns
 * false when no row matches, and adding a new row takes a separate insert call.
 */
package com.app.huibo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.app.huibo.model.UserCache;

/**
 * 个人简历 缓存实现类
 */
public class UserInfoDaoImpl implements UserInfoDao {

    @Override
    public UserCache findByPersonId(String personId) {
        // A null or blank id returns null without touching the database, the same result as an id
        // with no row.
        if (null == personId || personId.trim().equals("")) {
            return null;
        }
        UserCache result = null;
        SQLiteDatabase sqLiteDatabase=DatabaseHelper.getDatabase();
        // A distinct query with persion_id bound as an argument; only the first row, reached by
        // moveToFirst, is read.
        Cursor cursor = sqLiteDatabase.query(true, "tb_userinfo", new String[]{"persion_id", "photopath", "resumecontent", "listtime"}, "persion_id=?", new String[]{personId}, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    result = new UserCache();
                    result.setUserId(cursor.getString(cursor.getColumnIndex("persion_id")));
                    result.setPhotoDisplay(cursor.getString(cursor.getColumnIndex("photopath")));
                    result.setJson(cursor.getString(cursor.getColumnIndex("resumecontent")));
                    result.setRemark(cursor.getString(cursor.getColumnIndex("listtime")));
                }
            } finally {
                // Closed in finally so the cursor is released even if a column read throws.
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public boolean update(UserCache info) {
        // A null info or blank user id raises an exception instead of returning false.
        if (null == info || info.getUserId().trim().equals("")) {
            throw new IllegalArgumentException("Parameter persion_id is null");
        }
        SQLiteDatabase sqLiteDatabase=DatabaseHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("persion_id", info.getUserId());
        contentValues.put("photopath", info.getPhotoDisplay());
        contentValues.put("resumecontent", info.getJson());
        contentValues.put("listtime", info.getRemark());
        // True only when at least one row with this id changed; false means no cached row exists
        // yet for it.
        return sqLiteDatabase.update("tb_userinfo", contentValues, "persion_id=?", new String[]{info.getUserId()}) > 0;
    }

    @Override
    public long insert(UserCache info) throws SQLException {
        if (null == info || info.getUserId().trim().equals("")) {
            throw new IllegalArgumentException("Parameter info is null");
        }
        SQLiteDatabase sqLiteDatabase=DatabaseHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("persion_id", info.getUserId());
        contentValues.put("photopath", info.getPhotoDisplay());
        contentValues.put("resumecontent", info.getJson());
        contentValues.put("listtime", info.getRemark());
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return sqLiteDatabase.insert("tb_userinfo", null, contentValues);

    }
}
