/**
 * Empty class whose instances are passed to the package-visible constructors.
 */
final class AccessTag
{
}
