package emvcallback;

import java.util.List;

/**
 * Stand-in for the EMV kernel's application selection request (libpboc callback data, not
 * available here): the candidates, their names, and whether the cardholder must confirm.
 */
public class AppSelection {

    private final List<AppCandidate> candidates;
    private final List<String> appNames;
    private final boolean appSelected;

    public AppSelection(List<AppCandidate> candidates, List<String> appNames, boolean appSelected) {
        this.candidates = candidates;
        this.appNames = appNames;
        this.appSelected = appSelected;
    }

    public List<AppCandidate> getCandidates() {
        return candidates;
    }

    public List<String> getAppNames() {
        return appNames;
    }

    public boolean isAppSelected() {
        return appSelected;
    }
}
