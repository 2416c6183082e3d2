package xin.yukino.blockchain.constant;

import java.math.BigInteger;

public interface Web3Constant {

    /***
     * Ethereum Virtual Machine (EVM) hex part
     */
    String HEX_PREFIX = "0x";

    /***
     *  The number of decimal places in the EVM native token represents the smallest unit.
     *  1_000_000_000_000_000_000 is 1 eth
     */
    int EVM_NATIVE_TOKEN_DECIMAL = 18;

    /***
     * The maximum possible gas value
     */
    BigInteger EVM_MAX_GAS_LIMIT = BigInteger.valueOf(30_000_000);
    /***
     * The fixed gas consumed by simple transfer
     */
    BigInteger EVM_TRANSFER_GAS_LIMIT = BigInteger.valueOf(21_000);
}
