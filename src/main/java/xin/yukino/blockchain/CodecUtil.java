package xin.yukino.blockchain;

import java.util.List;

import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;

/**
 * ABI decoding helpers for revert payloads.
 */
public class CodecUtil {

    /**
     * Drops the selector, which the caller has already matched, and decodes the rest of the hex
     * data against the error's parameters.
     */
    public static List<Type> decodeError(String hexData, Event error, String methodId) {
        // hexData must start with methodId in the same form; only its length is used, so the
        // prefix is never compared.
        return FunctionReturnDecoder.decode(hexData.substring(methodId.length()), error.getParameters());
    }

}
