package com.lannedor.persiantext;

public final class R {
}
