/*
 * Decodes revert data shaped as SenderAddressResult(address) into the one address it carries, with
 * the same selector-then-decode steps as EvmError. Callers should first test the data with
 * EvmErrorMsg.isMethodId(ERROR_METHOD_ID). The constructor casts the first decoded value directly
 * to Address.
 */
package xin.yukino.blockchain.contract.eip.eip4337;

import com.google.common.collect.Lists;

import java.util.List;

import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;

import xin.yukino.blockchain.CodecUtil;
import xin.yukino.blockchain.chain.error.EvmErrorMsg;
import xin.yukino.blockchain.chain.error.IEvmError;

public class SenderAddressResult implements IEvmError {
    /***
     * event SenderAddressResult(address);
     */
    public static final Event ERROR = new Event("SenderAddressResult", Lists.newArrayList(TypeReference.create(Address.class)));
    /**
     * "0x" plus 8 hex digits, which are the first four bytes of the signature hash.
     */
    public static final String ERROR_METHOD_ID = EventEncoder.encode(ERROR).substring(0, 10);

    private final Address address;

    public SenderAddressResult(EvmErrorMsg evmErrorMsg) {
        List<Type> types = CodecUtil.decodeError(evmErrorMsg.getHexData(), ERROR, ERROR_METHOD_ID);
        this.address = (Address) types.get(0);
    }

    @Override
    public String getMethodId() {
        return ERROR_METHOD_ID;
    }

    public Address getAddress() {
        return address;
    }
}
