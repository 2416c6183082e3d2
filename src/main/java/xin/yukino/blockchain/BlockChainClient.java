/*
 * Holds one Web3j connection together with the settings of the chain it reaches. The network id
 * and chain id are fetched once over RPC in the constructor, so later reads of them make no
 * further requests. The constructor is package-private, so instances come from classes in this
 * package, such as the factory.
 */
package xin.yukino.blockchain;

import java.math.BigInteger;

import lombok.SneakyThrows;

import org.web3j.protocol.Web3j;

public class BlockChainClient {

    /**
     * Java implementation of the Ethereum JSON-RPC API.
     */
    private final Web3j web3j;

    /**
     * 网络id
     */
    private final String netVersion;

    /**
     * 链id
     */
    private final BigInteger chainId;

    /**
     * 精度
     */
    private final int decimal;

    /**
     * 最大 gas 限制
     */
    private final BigInteger maxGasLimit;

    /**
     * 转账的 gas 限制
     */
    private final BigInteger transferGasLimit;


    /**
     * Makes two blocking RPC requests. SneakyThrows rethrows any I/O failure unchecked, so
     * construction fails instead of producing a client without ids.
     */
    @SneakyThrows
    BlockChainClient(Web3j web3j, int decimal, BigInteger maxGasLimit, BigInteger transferGasLimit) {
        this.web3j = web3j;
        netVersion = web3j.netVersion().send().getNetVersion();
        chainId = web3j.ethChainId().send().getChainId();
        this.decimal = decimal;
        this.maxGasLimit = maxGasLimit;
        this.transferGasLimit = transferGasLimit;
    }


    public Web3j getWeb3j() {
        return web3j;
    }


    public String getNetVersion() {
        return netVersion;
    }


    public BigInteger getChainId() {
        return chainId;
    }


    /**
     * ChainUtil.getBalance uses this as the power-of-ten scale that converts a raw balance into
     * whole coins.
     */
    public int getDecimal() {
        return decimal;
    }


    public BigInteger getMaxGasLimit() {
        return maxGasLimit;
    }


    public BigInteger getTransferGasLimit() {
        return transferGasLimit;
    }

}
