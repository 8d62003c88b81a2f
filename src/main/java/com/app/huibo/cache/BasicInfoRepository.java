/*
 * Keeps one cached row per user, keyed by the current stripped user id, holding a raw JSON string
 * and a photo URL, through a UserInfoDao that setDao must supply before any other call.
 * saveBasicInfo, saveToken and setResumeCache all write the same json field, so whichever runs
 * last wins. saveBasicInfo and saveToken insert a row when none exists, while setResumeCache and
 * saveCache only update an existing one. Every method catches all exceptions and discards them, so
 * a failure shows up only as nothing stored, a null from loadCache or false from saveCache.
 */
package com.app.huibo.cache;

import android.text.TextUtils;

import com.app.huibo.db.UserInfoDao;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 个人基本信息的数据库存取
 */
public class BasicInfoRepository implements InfoRepository {

    /**
     * Null until setDao is called; RepositoryProvider.createRepository sets it right after
     * construction.
     */
    private UserInfoDao dao;

    public void setDao(UserInfoDao dao) {
        this.dao = dao;
    }

    /**
     * 解析个人基本信息json，保存头像地址和json到数据库
     *
     * @param json
     */
    @Override
    public void saveBasicInfo(String json) {
        String personId = CommonUtils.getStrippedUserId();
        if (TextUtils.isEmpty(personId) || TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The JSON must contain data.basic.photo_display; if any level is missing,
            // getJSONObject or getString throws, the catch below ends the call and neither the
            // photo nor the json is written.
            String displayPhoto = jsonObject.getJSONObject("data").getJSONObject("basic").getString("photo_display");
            //存储用户信息到sqlite
            UserCache cache = this.dao.findByPersonId(personId);
            if (cache != null) {
                cache.setPhotoDisplay(displayPhoto);
                cache.setJson(json);
                this.dao.update(cache);
            } else {
                cache = new UserCache();
                cache.setUserId(personId);
                cache.setPhotoDisplay(displayPhoto);
                cache.setJson(json);
                this.dao.insert(cache);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * 从数据库中加载用户信息
     *
     * @param personId
     */
    @Override
    public UserCache loadCache(String personId) {
        UserCache cache = null;

        try {
            if (!TextUtils.isEmpty(personId)) {
                // The id is trimmed here, while the save methods pass the stripped user id
                // unchanged.
                cache = this.dao.findByPersonId(personId.trim());
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

        return cache;
    }

    /**
     * 保存token到本地sqlite
     *
     * @param json
     */
    @Override
    public void saveToken(String json) {
        try {
            String userId = CommonUtils.getStrippedUserId();
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(json)) {
                UserCache cache = this.dao.findByPersonId(userId);
                if (cache != null) {
                    cache.setJson(json);
                    this.dao.update(cache);
                } else {
                    cache = new UserCache();
                    cache.setUserId(userId);
                    cache.setJson(json);
                    this.dao.insert(cache);
                }
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    @Override
    public boolean saveCache(UserCache usercache) {
        try {
            // Returns whatever the DAO's update reports, and false when it throws; a row that is
            // not stored yet is never inserted here.
            return this.dao.update(usercache);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return false;
    }

    /**
     * 替换当前用户缓存的简历json（"" 即清空）；没有缓存行时无需处理
     *
     * @param json
     */
    @Override
    public void setResumeCache(String json) {
        try {
            UserCache cache = this.dao.findByPersonId(CommonUtils.getStrippedUserId());
            if (cache != null) {
                cache.setJson(json);
                this.dao.update(cache);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

}
