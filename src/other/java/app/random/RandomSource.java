package app.random;

import platform.SdkVersion;

import platformrandom.PlatformRandomProvider;

public abstract class RandomSource {
    public static final RandomIntSource intSource = new RandomIntSource();
    public static final RandomProvider provider;

    static {
        // Below API 34 the thread-local provider is used; otherwise the platform one.
        Integer num = SdkVersion.sdkInt;
        provider = num != null && num.intValue() < 34 ? new ThreadRandomProvider() : new PlatformRandomProvider();
    }

    public RandomSource() {
    }

    public RandomSource(int i) {
    }
}
