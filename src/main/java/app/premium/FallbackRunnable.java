package app.premium;

/**
 * Runs the same fallback that OnboardingClickListener calls when onboarding does not start.
 */
class FallbackRunnable implements Runnable {
    /**
     * Holds a reference to our outer object.
     */
    final OnboardingClickListener owner;

    FallbackRunnable(OnboardingClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PriceFormatter.showFallback(this.owner.activity, this.owner.entitlement);
    }
}
