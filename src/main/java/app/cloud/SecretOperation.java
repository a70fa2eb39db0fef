package app.cloud;

import com.altatix.cloud.provider.CloudSecret;
import com.altatix.cloud.provider.capability.SecretStore;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The secret operations of a session. {@link CloudSession#secretOperation()} hands them out when
 * available, else null.
 */
public interface SecretOperation {

    /** The secrets of {@code store} in {@code scope}. */
    List<CloudSecret> listSecrets(SecretStore store, String scope, Function1<? super String, Unit> onProgress);

    /** The value of secret {@code name} of {@code store} in {@code scope}. */
    String readSecret(SecretStore store, String name, String scope, Function1<? super String, Unit> onProgress);
}
