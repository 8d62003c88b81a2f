/*
 * Carries one database upgrade step: the versions it goes from and to, and its SQL statements in
 * order.
 */
package com.app.huibo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库升级信息（res/xml/sql.xml 中的 upgrade_sql_info）
 */
public class UpgradeInfo {

    private int oldVersion;

    private int newVersion;

    private List<String> upgradeSqlList = new ArrayList<String>();

    public void setOldVersion(int oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setNewVersion(int newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Returns the live list, so a reader appends statements to it directly.
     */
    public List<String> getUpgradeSqlList() {
        return upgradeSqlList;
    }
}
