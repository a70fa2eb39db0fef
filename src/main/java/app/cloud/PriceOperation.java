package app.cloud;

import com.altatix.cloud.usage.PriceAsk;

import java.util.Collection;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The pricing operation of a session. {@link CloudSession#priceOperation()} hands it out when
 * available, else null.
 */
public interface PriceOperation {

    /**
     * Names the operation. Prices are read in the currency given by currencyCode().
     */
    String getOperation();

    /** List prices per item. */
    Map<PriceAsk, Double> priceItems(Collection<PriceAsk> items, Function1<? super String, Unit> onProgress);

    /** The currency of the prices. */
    String currencyCode();
}
