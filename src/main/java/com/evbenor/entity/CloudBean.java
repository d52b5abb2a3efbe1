/*
 * A read-only tree of model categories: rows holds modelTypes, each with a name and a list of
 * children carrying an id and a name. Fields are set only by reflection, so a missing key leaves
 * that level null and callers must check each step.
 */
package com.evbenor.entity;

import java.util.List;

public class CloudBean {

    private RowsBean rows;

    public RowsBean getRows() {
        return rows;
    }

    public static class RowsBean {
        private List<ModelTypesBean> modelTypes;

        public List<ModelTypesBean> getModelTypes() {
            return modelTypes;
        }

        public static class ModelTypesBean {
            private String name;
            private List<ChildrenBean> children;

            public String getName() {
                return name;
            }

            public List<ChildrenBean> getChildren() {
                return children;
            }

            /**
             * A leaf entry, with the same id and name pair that CloudItemBean lists at its top
             * level.
             */
            public static class ChildrenBean {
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
    }
}
