/*
 * Contract for storing and reading the per-user cache row; RepositoryProvider builds
 * BasicInfoRepository for it.
 */
package com.app.huibo.cache;

import com.app.huibo.model.UserCache;

public interface InfoRepository {

    void saveBasicInfo(String json);

    UserCache loadCache(String personId);

    void saveToken(String json);

    boolean saveCache(UserCache usercache);

    void setResumeCache(String json);
}
