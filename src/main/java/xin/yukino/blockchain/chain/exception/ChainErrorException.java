package xin.yukino.blockchain.chain.exception;

import org.web3j.protocol.core.Response;

/**
 * Thrown when the node answers a request with a JSON-RPC error.
 */
public class ChainErrorException extends RuntimeException {

    /**
     * The message reads "code: message", e.g. "-32700: ...", which the tests match on.
     */
    public ChainErrorException(Response.Error error) {
        super(error.getCode() + ": " + error.getMessage());
    }

}
