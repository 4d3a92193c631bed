/*
 * Looks up localized text by key in the merlin.MerlinIntl resource package.
 */
package merlin;

import thunderheadeng.util.IntlPackage;

public class Intl
{
    private static final IntlPackage localBndl = new IntlPackage("merlin.MerlinIntl");

    public static String intl(String key)
    {
        return localBndl.getText(key);
    }
}
