package unnamed;

/**
 * Pairs a target object with an array of arguments.
 */
final class MethodCall {
    Object target;
    Object[] args;
    MethodCall(Object target, Object[] args) {
	this.target = target;
	this.args = args;
    }
}
