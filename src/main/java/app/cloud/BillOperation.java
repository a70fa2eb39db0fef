package app.cloud;

import com.altatix.cloud.usage.Bill;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The billing operation of a session. {@link CloudSession#billOperation()} hands it out when
 * available, else null.
 */
public interface BillOperation {

    /**
     * Names the operation; the interface puts no rule on its value.
     */
    String getOperation();

    /** The bill over the date range [{@code from}, {@code to}]; {@code onProgress} reports progress. */
    Bill bill(LocalDate from, LocalDate to, Function1<? super String, Unit> onProgress);
}
