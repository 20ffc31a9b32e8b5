package com.renrivio.haku_x.overlay

/** How StealthPainter draws a control: a round button, the four-way D-pad or a stick. */
enum class ControlKind { BUTTON, DPAD, STICK }

/** Every on-screen control: the Xbox pad's buttons, D-pad and sticks, and the overlay's menu. */
enum class ControlId(val kind: ControlKind, val label: String) {
    A(ControlKind.BUTTON, "A"),
    B(ControlKind.BUTTON, "B"),
    X(ControlKind.BUTTON, "X"),
    Y(ControlKind.BUTTON, "Y"),
    WHITE(ControlKind.BUTTON, "WHITE"),
    BLACK(ControlKind.BUTTON, "BLACK"),
    LEFT_TRIGGER(ControlKind.BUTTON, "LT"),
    RIGHT_TRIGGER(ControlKind.BUTTON, "RT"),
    START(ControlKind.BUTTON, "START"),
    BACK(ControlKind.BUTTON, "BACK"),
    MENU(ControlKind.BUTTON, "MENU"),
    LEFT_STICK_CLICK(ControlKind.BUTTON, "L3"),
    RIGHT_STICK_CLICK(ControlKind.BUTTON, "R3"),
    DPAD(ControlKind.DPAD, "D-PAD"),
    LEFT_STICK(ControlKind.STICK, "LEFT STICK"),
    RIGHT_STICK(ControlKind.STICK, "RIGHT STICK"),
}
