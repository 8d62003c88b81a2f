/*
 * Eagerly created singleton whose createDao returns a new UserInfoDaoImpl on every call, so
 * callers never share a DAO through it; init does nothing.
 */
package com.app.huibo.cache;

import com.app.huibo.db.UserInfoDao;
import com.app.huibo.db.UserInfoDaoImpl;

public final class DaoProvider {

    private static DaoProvider _instance = new DaoProvider();

    public static DaoProvider getInstance() {
        return DaoProvider._instance;
    }

    private DaoProvider(){
        this.init();
    }

    private void init() {

    }

    public UserInfoDao createDao(){
        return new UserInfoDaoImpl();
    }
}
