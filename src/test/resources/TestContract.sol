// SPDX-License-Identifier: MIT
pragma solidity 0.8.24;

// Test contract for the library's tests: an event, two reverts and a struct read.
contract TestContract {
    struct StakeInfo {
        uint256 stake;
        uint256 unstakeDelaySec;
    }

    event Ping(address indexed from, uint256 value);

    error SenderAddressResult(address sender);

    function ping(uint256 value) external {
        emit Ping(msg.sender, value);
    }

    function fail(string calldata reason) external pure {
        revert(reason);
    }

    function getSenderAddress(bytes calldata) external view {
        revert SenderAddressResult(msg.sender);
    }

    function stakeInfo() external pure returns (StakeInfo memory) {
        return StakeInfo(1, 2);
    }
}
