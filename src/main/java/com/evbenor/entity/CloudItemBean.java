/*
 * A read-only flat list of rows, each an id and name pair, filled only by reflection. getRows is
 * null when the list was absent.
 */
package com.evbenor.entity;

import java.util.List;

public class CloudItemBean {

    private List<RowsBean> rows;

    public List<RowsBean> getRows() {
        return rows;
    }

    public static class RowsBean {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
