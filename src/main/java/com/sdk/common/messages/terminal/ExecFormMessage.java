/*
 * Carries a paper state String and a list of Result records, each holding three Strings, which
 * Gson maps to JSON keys. copy() runs the copy constructor. That constructor passes the source to
 * super, takes the paper state, and rebuilds the results list entry by entry, so the copy owns its
 * own list and Result objects. toString() prints both fields, and each Result appears in its own
 * toString() form.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExecFormMessage extends TerminalMessage {

    //region constructors

    public ExecFormMessage(final ExecFormMessage other) {
        super(other);
        // When other is null, the fields declared here stay null.
        if (other == null) {
            return;
        }
        paperState = other.paperState;
        // A null results list stays null in the copy; it does not become an empty list. Each entry
        // is rebuilt with Result(Result), which reads its argument's fields directly, so every
        // entry must be non-null. For example, a source list of two entries gives a new list
        // holding two new Result objects with the same Strings.
        if (other.results != null) {
            results = new ArrayList<>();
            for (Result result : other.results) {
                results.add(new Result(result));
            }
        }
    }

    public ExecFormMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ExecFormMessage(this);
    }

    //endregion

    //region getters setters

    public static class Result {
        //region constructors

        public Result() {}

        /**
         * Copying the three Strings by reference is enough because Strings are immutable; other
         * must not be null.
         */
        public Result(final Result other) {
            resultId = other.resultId;
            resultValue = other.resultValue;
            resultSecure = other.resultSecure;
        }

        //endregion

        //region getters setters

        @SerializedName("RESULT_ID")
        @Expose
        private String resultId;

        @SerializedName("RESULT_VALUE")
        @Expose
        private String resultValue;

        @SerializedName("RESULT_SECURE")
        @Expose
        private String resultSecure;

        @Override
        public String toString() {
            return "ExecFormMessage.Result(resultId=" + this.getResultId() + ", resultValue=" + this.getResultValue() + ", resultSecure=" + this.getResultSecure() + ")";
        }

        public String getResultId() {
            return resultId;
        }

        public String getResultValue() {
            return resultValue;
        }

        public String getResultSecure() {
            return resultSecure;
        }

        public void setResultId(final String resultId) {
            this.resultId = resultId;
        }

        public void setResultValue(final String resultValue) {
            this.resultValue = resultValue;
        }

        public void setResultSecure(final String resultSecure) {
            this.resultSecure = resultSecure;
        }

        //endregion
    }

    @SerializedName("PAPER_STATE")
    @Expose
    private String paperState;

    @SerializedName("RESULTS")
    @Expose
    private List<Result> results;

    public String getPaperState() {
        return paperState;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setPaperState(final String paperState) {
        this.paperState = paperState;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up in this
     * message.
     */
    public void setResults(final List<Result> results) {
        this.results = results;
    }

    @Override
    public String toString() {
        // results prints through List.toString(), so each entry shows in its Result.toString()
        // form, or "null" when the list is unset.
        return "ExecFormMessage(paperState=" + this.getPaperState() + ", resultsList=" + this.getResults() + ")";
    }

    //endregion
}
