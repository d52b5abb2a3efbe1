/*
 * A read-only model holds a rows object that lists model files, each with a path and a file name.
 * With only private fields and getters, values can only be filled by reflection, such as a JSON
 * mapper. Any level may be null when not filled.
 */
package com.evbenor.entity;

import java.util.List;

public class ChooseItem {

    private RowsBean rows;

    public RowsBean getRows() {
        return rows;
    }

    public static class RowsBean {
        private List<ModelFilesBean> modelFiles;

        public List<ModelFilesBean> getModelFiles() {
            return modelFiles;
        }

        public static class ModelFilesBean {
            private String path;
            private String fileName;

            public String getPath() {
                return path;
            }

            public String getFileName() {
                return fileName;
            }
        }
    }
}
