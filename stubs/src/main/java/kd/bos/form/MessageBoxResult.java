// Stand-in for the platform enum kd.bos.form.MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
