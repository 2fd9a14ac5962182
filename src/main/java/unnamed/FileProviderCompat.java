package unnamed;

// The share provider; all its work is androidx.core's FileProvider.
public class FileProviderCompat extends androidx.core.content.FileProvider {
}
