// Stand-in for Apache Cordova 3.x's Whitelist: the <access origin> entries of res/xml/config.xml,
// where "*" in an origin stands for any text and a bare origin also admits its paths.
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Whitelist {
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public void addWhiteListEntry(String origin) {
        String regex = Pattern.quote(origin).replace("*", "\\E.*\\Q") + "(/.*)?";
        patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
    }

    public boolean isUrlWhiteListed(String url) {
        for (Pattern p : patterns) {
            if (p.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }
}
