package app.cloud;

import com.altatix.cloud.usage.UsageCard;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Port for usage-report prose.
 */
public interface UsageSummarizer {
    /**
     * Makes a dashboard titled {@code title} over the database {@code file} with the {@code cards}, and answers its id.
     */
    Object summarizeUsage(String title, String file, List<UsageCard> cards, Continuation<? super String> $completion);
}
