package com.elnedor.okulaile.Models;

import java.util.Map;

public class UpdateServiceResponse {
    // store id -> "version" and "minversion"
    public Map<String, Map<String, Double>> android;
}
