/**
 * A named integer: name holds the name, value the number.
 */
public class ScriptVariable {
    public String name;
    public int value;
}
