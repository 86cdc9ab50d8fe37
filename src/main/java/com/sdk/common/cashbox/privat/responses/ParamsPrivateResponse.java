/*
 * Response whose params are a free-form string map instead of fixed fields. MapParams wraps a
 * Map<String, String>, and its inner builder writes into the params object it came from, which
 * build() then returns.
 */
package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.ParamsBase;
import java.util.Map;

public class ParamsPrivateResponse extends ParameterizedPrivateResponse<ParamsPrivateResponse.MapParams> {

    /**
     * Fixed key strings; String keys compare case-sensitively, so "LastResult" and "lastResult"
     * would be different keys.
     */
    public static final String MSG_TYPE = "msgType";
    public static final String LAST_RESULT = "LastResult";
    public static final String LAST_STAT_MSG_CODE = "LastStatMsgCode";
    public static final String LAST_STAT_MSG_DESCRIPTION = "LastStatMsgDescription";
    public static final String RESULT = "result";
    public static final String VENDOR = "vendor";
    public static final String MODEL = "model";

    public ParamsPrivateResponse() {
    }

    public ParamsPrivateResponse(PrivateResponse privateResponse) {
        super(privateResponse);
    }

    public static class MapParams extends ParamsBase {
        public class MapParamsBuilder{
            final MapParams params;
            public MapParamsBuilder(){
                this.params = MapParams.this;
            }

            /**
             * Stores the caller's map reference, not a copy, so later changes to that map show
             * through getParams().
             */
            public MapParamsBuilder withParams(Map<String, String> params) {
                this.params.params = params;
                return this;
            }

            public MapParams build(){
                return this.params;
            }
        }

        public static MapParamsBuilder newBuilder  () {
            return new MapParams().new MapParamsBuilder();
        }

        private Map<String, String> params=null;

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }
    }
}
