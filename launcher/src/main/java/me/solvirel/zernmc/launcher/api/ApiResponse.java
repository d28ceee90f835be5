package me.solvirel.zernmc.launcher.api;

/**
 * Outcome of a service call: either a success carrying data or an error carrying a message.
 */
public class ApiResponse<T> {
    private final boolean success;
    private final T data;
    private final String error;

    /**
     * Instances come only from success() and error(). An error always has null data, while a
     * success may still carry null data.
     */
    private ApiResponse(boolean success, T data, String error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(true, data, null);
    }

    public static <T> ApiResponse<T> error(String error) {
        return new ApiResponse<>(false, null, error);
    }

    public boolean isSuccess() { return success; }
    public T getData() { return data; }
    public String getError() { return error; }
}
