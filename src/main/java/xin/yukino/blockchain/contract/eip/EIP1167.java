/*
 * Builds hex code from fixed leading and trailing segments around a target address. It sends that
 * code through ContractUtil.execute with a null recipient.
 */
package xin.yukino.blockchain.contract.eip;

import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.utils.Numeric;

import xin.yukino.blockchain.BlockChainClient;
import xin.yukino.blockchain.ContractUtil;

public class EIP1167 {

    public static EthSendTransaction createMinProxy(String contractAddress, Credentials credentials, BlockChainClient blockChainClient) {
        // The address may be given with or without 0x, because only its bare hex digits are
        // spliced in.
        String cAddress = Numeric.cleanHexPrefix(contractAddress);
        String init = "0x3d602d80600a3d3981f3363d3d373d3d3d363d73" + cAddress + "5af43d82803e903d91602b57fd5bf3";
        return ContractUtil.execute(null, init, credentials, blockChainClient);
    }
}
