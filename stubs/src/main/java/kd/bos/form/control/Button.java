// Stand-in for the platform class kd.bos.form.control.Button.
package kd.bos.form.control;

public class Button extends Control {
}
