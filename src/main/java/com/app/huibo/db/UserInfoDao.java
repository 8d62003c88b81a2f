package com.app.huibo.db;

import android.database.SQLException;

import com.app.huibo.model.UserCache;

/**
 * 个人简历缓存
 */
public interface UserInfoDao {

    /**
     * 根据用户id获取用户数据
     *
     * @param personId personId
     * @return UserCache
     */
    UserCache findByPersonId(String personId);


    /**
     * 更新数据
     *
     * @param info info
     * @return boolean
     */
    boolean update(UserCache info);

    /**
     * 插入一条数据
     *
     * @param info UserCache
     * @return long
     * @throws SQLException SQLException
     */
    long insert(UserCache info) throws SQLException;


}
