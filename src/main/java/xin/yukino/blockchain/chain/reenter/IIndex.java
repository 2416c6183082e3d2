package xin.yukino.blockchain.chain.reenter;

/**
 * IIndex is An interface for obtaining positional information about logs
 */
public interface IIndex {

    /**
     * Block number and log index together order logs across the chain.
     */
    long getBlockNumber();

    int getLogIndex();
}
