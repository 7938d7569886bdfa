package unnamed;

/**
 * "Start from another position" form: hours, minutes and seconds up to the title's length.
 */
public final class AudibleAirScreen extends TimeEntryForm {

    public AudibleAirScreen(final String title) {
        super(title);
        delete(0); // no title field, only the time
    }

    public final void setDurationMillis(final long durationMillis) {
        setMaxDuration(durationMillis);
        setDuration(0L);
        normalizeFields();
    }

    public final long getPositionMillis() {
        return getDurationMillis();
    }
}
