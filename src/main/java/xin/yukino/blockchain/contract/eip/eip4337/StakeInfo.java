/*
 * ABI static struct of two uint256 values, stake and unstakeDelaySec.
 */
package xin.yukino.blockchain.contract.eip.eip4337;

import org.web3j.abi.datatypes.StaticStruct;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;

public class StakeInfo extends StaticStruct {
    public Uint256 stake;
    public Uint256 unstakeDelaySec;

    public StakeInfo(Uint256 stake, Uint256 unstakeDelaySec) {
        // The array order sets the encoding order, so stake is encoded first and unstakeDelaySec
        // second.
        super(new Type[]{stake, unstakeDelaySec});
        this.stake = stake;
        this.unstakeDelaySec = unstakeDelaySec;
    }

    public Uint256 getStake() {
        return stake;
    }

    public Uint256 getUnstakeDelaySec() {
        return unstakeDelaySec;
    }
}
