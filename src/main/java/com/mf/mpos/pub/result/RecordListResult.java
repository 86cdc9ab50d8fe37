package com.mf.mpos.pub.result;

import java.util.List;

public class RecordListResult extends BaseResult {

    /**
     * Accessor numbers differ from field names. getField7 uses field1, getField8 uses field2,
     * getField6 uses field4 and getField4 uses field6. getField1 uses field7, getField9 uses
     * field8 and getField2 uses field9. Only 3 and 5 match.
     */
    public static class Record {
        private byte[] field1;
        private byte[] field2;
        private byte[] field3;
        private byte[] field4;
        private byte[] field5;
        private byte[] field6;
        private byte[] field7;
        private byte[] field8;
        private byte[] field9;

        public byte[] getField7() {
            return field1;
        }

        public void setField7(byte[] field) {
            this.field1 = field;
        }

        public byte[] getField8() {
            return field2;
        }

        public void setField8(byte[] field) {
            this.field2 = field;
        }

        public byte[] getField3() {
            return field3;
        }

        public void setField3(byte[] field) {
            this.field3 = field;
        }

        public byte[] getField6() {
            return field4;
        }

        public void setField6(byte[] field) {
            this.field4 = field;
        }

        public byte[] getField5() {
            return field5;
        }

        public void setField5(byte[] field) {
            this.field5 = field;
        }

        public byte[] getField4() {
            return field6;
        }

        public void setField4(byte[] field) {
            this.field6 = field;
        }

        public byte[] getField1() {
            return field7;
        }

        public void setField1(byte[] field) {
            this.field7 = field;
        }

        public byte[] getField9() {
            return field8;
        }

        public void setField9(byte[] field) {
            this.field8 = field;
        }

        public byte[] getField2() {
            return field9;
        }

        public void setField2(byte[] field) {
            this.field9 = field;
        }
    }

    /**
     * Stays null until setRecords is called; the getter returns the stored list, not a copy.
     */
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }


}
