package com.app.huibo.model;

/**
 * 用户缓存
 */
public class UserCache {
    /**
     * One cached row per user. json holds the raw response text last stored for that user.
     */
    private String userId;
    private String photoDisplay;
    private String json;
    /**
     * Starts as an empty string, while the other fields start as null.
     */
    private String remark = "";

    /**
     * @return 用户ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return 用户头像url
     */
    public String getPhotoDisplay() {
        return photoDisplay;
    }

    /**
     * @param photoDisplay 用户头像url
     */
    public void setPhotoDisplay(String photoDisplay) {
        this.photoDisplay = photoDisplay;
    }

    /**
     * @return 用户数据json格式
     */
    public String getJson() {
        return json;
    }

    /**
     * @param json 用户数据json格式
     */
    public void setJson(String json) {
        this.json = json;
    }

    /**
     * @return 备注
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param remark 备注
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
