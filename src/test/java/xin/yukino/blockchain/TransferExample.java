/*
 * Connects to the local node, prints the chain id and block number, sends ether from a fixed
 * account, then prints the receipt status and the recipient's new balance.
 */
package xin.yukino.blockchain;

import java.math.BigDecimal;

import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.methods.response.EthSendTransaction;

import xin.yukino.blockchain.constant.Web3Constant;

/**
 * Sends ether from the local node's account 0: arguments are the amount in ether and the recipient.
 */
public class TransferExample {

    public static void main(String[] args) {
        BlockChainClient client = BlockChainClientFactory.get("http://127.0.0.1:8545", Web3Constant.EVM_NATIVE_TOKEN_DECIMAL, Web3Constant.EVM_MAX_GAS_LIMIT, Web3Constant.EVM_TRANSFER_GAS_LIMIT);
        System.out.println("chain id: " + client.getChainId());
        System.out.println("block number: " + ChainUtil.getBlockNumber(client));
        Credentials credentials = Credentials.create("0x4b68843b8f0ddb962547b1458b41c776675272fbfc23b25ac655d5811cf76dad");
        // args[0] is the amount in ether and args[1] is the recipient; fewer than two arguments
        // throws.
        EthSendTransaction tx = ChainUtil.transfer(args[1], new BigDecimal(args[0]), credentials, client);
        System.out.println("status: " + ChainUtil.getTransactionReceipt(tx.getTransactionHash(), client).getStatus());
        // The balance is read after the receipt lookup, so it reflects this transfer once the
        // receipt shows it mined.
        System.out.println("balance of " + args[1] + ": " + ChainUtil.getBalance(args[1], client));
    }

}
