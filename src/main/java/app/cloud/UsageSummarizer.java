package app.cloud;

import com.altatix.cloud.usage.UsageCard;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Port for usage-report prose.
 */
public interface UsageSummarizer {
    /**
     * A short summary over the report's cards, or null when none is available.
     */
    Object summarizeUsage(String accountId, String periodLabel, List<UsageCard> cards, Continuation<? super String> $completion);
}
