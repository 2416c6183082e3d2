/*
 * Fallback error for data with no recognized selector. It keeps only the reason text and reports
 * an empty method id.
 */
package xin.yukino.blockchain.chain.error;

/***
 * default of IEvmError msg
 *
 */
public class UnKnowError implements IEvmError {

    private final String message;

    @Override
    public String getMethodId() {
        return "";
    }

    public String getMessage() {
        return message;
    }

    public UnKnowError(String message) {
        this.message = message;
    }
}
