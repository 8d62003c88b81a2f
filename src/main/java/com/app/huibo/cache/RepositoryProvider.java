/*
 * Eager singleton that builds a new BasicInfoRepository on each createRepository call and gives it
 * a fresh DAO from DaoProvider before returning it, so the result is ready to use; init does
 * nothing.
 */
package com.app.huibo.cache;

import com.app.huibo.db.UserInfoDao;

public final class RepositoryProvider {

    private static RepositoryProvider _instance = new RepositoryProvider();

    private RepositoryProvider() {
        this.init();
    }

    private void init() {

    }

    public static RepositoryProvider getInstance() {
        return RepositoryProvider._instance;
    }

    public InfoRepository createRepository() {
        InfoRepository cache = new BasicInfoRepository();
        UserInfoDao dao = DaoProvider.getInstance().createDao();
        ((BasicInfoRepository)cache).setDao(dao);
        return cache;
    }
}
