package androidx.startup;

/**
 * The resource id that androidx.startup's InitializationProvider reads; the AAR ships no R class.
 * The value is pinned in res/values/public.xml.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int androidx_startup = 0x7f0a0001;
        private string() {}
    }
}
