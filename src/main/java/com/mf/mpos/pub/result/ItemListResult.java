package com.mf.mpos.pub.result;

/**
 * count starts at 0 and is kept separately. It is not checked against items.length, and items is
 * null until set.
 */
public class ItemListResult extends BaseResult {
    public static class Item{
        private String name;
        private String value;

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
    public int count = 0;
    public Item[] items;

}
