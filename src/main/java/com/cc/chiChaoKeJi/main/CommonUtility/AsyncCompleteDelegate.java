package com.cc.chiChaoKeJi.main.CommonUtility;

/**
 * Told when a background piece of work is over, whatever its outcome.
 */
public interface AsyncCompleteDelegate {
    void CompleteWork();
}
