package androidx.work;

/**
 * The resource ids that WorkManager's classes read; the AAR ships no R class. The values are
 * pinned in res/values/public.xml.
 */
public final class R {
    private R() {}

    public static final class bool {
        public static int workmanager_test_configuration = 0x7f020000;
        private bool() {}
    }
}
