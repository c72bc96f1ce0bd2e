/*
 * Contract mapping an Input marker to an Output, itself a Resolver.
 */
package listener.factory;

public interface Resolver {

    public interface Input {

    }

    public interface Output extends Resolver {

    }

    Output resolve(Input input);
}
