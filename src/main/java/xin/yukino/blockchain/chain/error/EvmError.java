/*
 * Decodes revert data shaped as Error(string) into its message text. IEvmError.parseDefaultError
 * compares the selector with the data's prefix before it builds an instance, so the constructor
 * expects data that already matches.
 */
package xin.yukino.blockchain.chain.error;

import com.google.common.collect.Lists;

import java.util.List;

import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;

import xin.yukino.blockchain.CodecUtil;

public class EvmError implements IEvmError {
    /***
     *  event Error(string);
     */
    public static final Event ERROR = new Event("Error", Lists.newArrayList(TypeReference.create(Utf8String.class)));
    /**
     * Keeps "0x" plus the first 8 hex digits of the signature hash, which form the 4-byte
     * selector.
     */
    public static final String ERROR_METHOD_ID = EventEncoder.encode(ERROR).substring(0, 10);

    private final Utf8String message;

    public EvmError(EvmErrorMsg evmErrorMsg) {
        List<Type> types = CodecUtil.decodeError(evmErrorMsg.getHexData(), ERROR, ERROR_METHOD_ID);
        this.message = (Utf8String) types.get(0);
    }

    @Override
    public String getMethodId() {
        return ERROR_METHOD_ID;
    }

    public Utf8String getMessage() {
        return message;
    }
}
