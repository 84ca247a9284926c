/*
 * Holds one gesture result for callbacks: state, type and x/y coordinates.
 */
package eyesight.hisense;

public class EyeCanOutput {
    public EyeSightAPI.ActionState nActionState;
    public int nX;
    public int nY;
    public EyeSightAPI.ActionType nActionType;
}
