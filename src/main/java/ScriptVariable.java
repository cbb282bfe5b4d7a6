/**
 * A named integer: label holds the name, value the number.
 */
public class ScriptVariable {
    public String label;
    public int value;
}
