package oracle.dbtools.common.locale;

import java.io.InputStream;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;

/** The language a request prefers, and the resources localised to it. */
public class Localization {

    private final Locale locale;

    private Localization(Locale locale) {
        this.locale = locale;
    }

    public static Localization choose(HttpServletRequest request) {
        return new Localization(request.getLocale());
    }

    /** Resources where "name.ext" is read from "name_lang.ext" when there is one, else from "name.ext". */
    public Resources resources(Resources resources) {
        // For example "page.html" with language "fr" tries "page_fr.html" first, then "page.html".
        // A name without a dot, or a locale without a language, goes straight to the plain name.
        return name -> {
            int dot = name.lastIndexOf('.');
            InputStream in = dot < 0 || locale.getLanguage().isEmpty() ? null
                : resources.open(name.substring(0, dot) + '_' + locale.getLanguage() + name.substring(dot));
            return in != null ? in : resources.open(name);
        };
    }
}
