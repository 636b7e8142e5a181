// Stand-in for the persistence library's Transaction (not served): runs a body as one transaction.
// There is no database behind it, so a transaction is only the scope the body runs in.
package mulesoft.transaction;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Transaction {

    private Transaction() {}

    /** Runs body, handing it the transaction it runs in. */
    public static void runInTransaction(Consumer<Transaction> body) {
        body.accept(new Transaction());
    }

    /** Runs body in a transaction and returns what it gives. */
    public static <T> T invokeInTransaction(Supplier<T> body) {
        return body.get();
    }
}
