// Stand-in for the Paper API: the controls a goal takes.
package com.destroystokyo.paper.entity.ai;

public enum GoalType { MOVE, LOOK, JUMP, TARGET, UNKNOWN_BEHAVIOR }
